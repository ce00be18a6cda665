/*
 * Describes one navigation-tree change: an integer kind from the four constants, flags for name
 * and template changes, and an optional array of child properties. The nested Builder creates the
 * object from a kind, sets the two flags through chained calls and hands back the same instance
 * from build.
 */
package com.vmware.vise.vim.commons.messaging;

public class NavTreeUpdate {

    public static final int PROPERTIES_UPDATE = 0;
    public static final int CHILDREN_UPDATE = 1;
    public static final int PARENT_UPDATE = 2;
    public static final int DELETE_OBJECT = 3;

    /**
     * The default PROPERTIES_UPDATE is always overwritten by the only constructor, which accepts
     * any int, including values outside 0 to 3.
     */
    public int type = PROPERTIES_UPDATE;

    /** List of props that changed that are used in children. **/
    public String[] childrenProperties;

    public boolean isNameUpdate = false;

    /** This node is a template. **/
    public boolean isTemplateUpdate = false;

    public NavTreeUpdate(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String[] getChildrenProperties() {
        return this.childrenProperties;
    }

    public void setChildrenProperties(String[] childrenProperties) {
        this.childrenProperties = childrenProperties;
    }

    public void setNameUpdate(boolean isNameUpdate) {
        this.isNameUpdate = isNameUpdate;
    }

    public void setTemplateUpdate(boolean isTemplateUpdate) {
        this.isTemplateUpdate = isTemplateUpdate;
    }

    public static class Builder {
        private NavTreeUpdate navTreeUpdate;

        public Builder(int updateType) {
            this.navTreeUpdate = new NavTreeUpdate(updateType);
        }

        /**
         * Returns the builder's own instance rather than a copy, so calling a builder setter after
         * build still changes the built object.
         */
        public NavTreeUpdate build(){
            return this.navTreeUpdate;
        }

        public Builder isNameUpdate(boolean isNameUpdate) {
            this.navTreeUpdate.setNameUpdate(isNameUpdate);
            return this;
        }

        public Builder isTemplate(boolean isTemplateUpdate) {
            this.navTreeUpdate.setTemplateUpdate(isTemplateUpdate);
            return this;
        }
    }
}
