package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.util.VmodlUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class that provides helper methods for retrieve Managed Object using its
 * Managed Object Reference - MOREF.
 */
public class ManagedObjectUtil {
   /**
    * Written once under the class lock and read without it, hence volatile.
    */
   private static volatile String _defaultNamespace = null;
   private static final Log _logger =
      LogFactory.getLog(ManagedObjectUtil.class);

   /**
    * A prefix property that is used to construct a representation to any web
    * site page reference - UID.
    *
    * @deprecated In the next API revision the UID format will be changed,
    * therefore ManagedObjectUtil.stringToMoref and
    * ManagedObjectUtil.morefToString will change. This method is not
    * ready for that change.
    */
   @Deprecated
   public static final String MOREF_UID_PREFIX = "urn:vmomi";

   public static final ManagedObjectReference[] EMPTY_MANAGED_OBJECT_ARR = new ManagedObjectReference[0];

   private static final String VM_FOLDER_VALUE = "group-v";
   private static final String NETWORK_FOLDER_VALUE = "group-n";
   private static final String HOST_FOLDER_VALUE = "group-h";
   private static final String DATASTORE_FOLDER_VALUE = "group-s";
   private static final String DATACENTER_FOLDER_VALUE = "group-d";
   // Virtual Center client defines the following to be the root folder of linked virtual centers
   private static final String VC_CLIENT_FOLDER_ROOT_NAME = "group-d1";

   /**
    * Used to set the default data binding namespace, when it is not known
    * before hand. Can be set only once.
    *
    * @param defaultNamespace must not be null.
    * @throws IllegalStateException if the default namespace has already been
    * set.
    */
   public static synchronized void setDefaultNamespace(String defaultNamespace) {
      // Set-once rule: a second call fails even with the same value.
      if (_defaultNamespace != null) {
         throw new IllegalStateException(
            "Default Namespace has already been set.");
      }

      if (defaultNamespace == null) {
         throw new IllegalArgumentException(
            "Param defaultNamespace cannot be null.");
      } else {
         _defaultNamespace = defaultNamespace;
      }
   }

   /**
    * Answers whether the given name is one of the built-in default namespaces.
    *
    * @param namespace the namespace to check
    * @return true if namespace equals to one of the built-in
    *         namespaces (vim25, vim2); false if it is null or another namespace
    */
   public static boolean isDefaultNamespace(String namespace) {
      if (namespace == null) {
         return false;
      }
      // Exact, case-sensitive match against the two built-in names.
      return namespace.equals("vim25") || namespace.equals("vim2");
   }

   /**
    * Return the specified Managed Object by its Managed Object Reference -
    * MOREF.
    *
    * @param moRef The Managed Object Reference that represents the requested
    * Managed Object.
    * @return Managed Object.
    * @throws Exception
    */
   public static <Type extends ManagedObject> Type getManagedObject(
         ManagedObjectReference moRef) throws Exception {
      return getManagedObject(moRef, null);
   }

   /**
    * Return the specified Managed Object by its Managed Object Reference -
    * MOREF.
    *
    * @param moRef The Managed Object Reference that represents the requested
    * Managed Object.
    * @param session The HTTP Session in which the request is initiated. The
    * session is used to get the specific
    * {@link LinkedVcGroupRegistry} object.
    * @return Managed Object.
    * @throws Exception
    */
   public static <Type extends ManagedObject> Type getManagedObject(
         ManagedObjectReference moRef, HttpSession session) throws Exception {
      Validate.notNull(moRef);

      // Without an explicit session the current request's session is used; none is created, so
      // calls outside a request fail.
      if (session == null) {
         session = SessionUtil.getHttpSession(false);
         if (session == null) {
            throw new IllegalStateException("Session is null");
         }
      }

      String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         throw new IllegalStateException("ClientId is null");
      }

      return getManagedObjectByClientId(moRef, clientId);
   }

   /**
    * Return the specified Managed Object by its Managed Object Reference -
    * MOREF.
    *
    * @param moRef The Managed Object Reference that represents the requested
    * Managed Object.
    * @param clientId Client ID which is used to get the specific
    * {@link LinkedVcGroupRegistry}
    * object. The {@link LinkedVcGroupRegistry}
    * object is used to get handle to the instance of
    * {@link LinkedVcGroup}: which is later used
    * to retrieve the managed object.
    * @return Managed Object.
    * @throws Exception
    */
   @SuppressWarnings("unchecked")
   public static <Type extends ManagedObject> Type getManagedObjectByClientId(ManagedObjectReference moRef,
                     String clientId) throws Exception {
      Validate.notNull(moRef);

      LinkedVcGroupRegistry registry = VimSessionUtil
                        .getLinkedVcGroupRegistryByClientId(clientId);
      if (registry == null) {
         throw new IllegalStateException("null registry");
      }

      // The server guid of the reference picks which linked group resolves it.
      LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(moRef
                        .getServerGuid());
      if (group == null) {
         throw new IllegalStateException(
                           String.format(
                                             I18nUtil.getLocalizedString("error.invalidLinkedGroup"),
                                             ManagedObjectUtil.morefToString(moRef)));
      }

      ManagedObject mo = group.getManagedObject(moRef);
      if (mo == null) {
         throw new IllegalStateException(String.format(I18nUtil.getLocalizedString("error.invalidEntity"),
                           ManagedObjectUtil.morefToString(moRef)));
      }

      return (Type) mo;
   }

   /**
    * Returns a string representation of the specified entity moRef
    *
    * @param moRef the Managed Object Reference to convert.
    * @return String representation of the specified entity moRef, or an empty
    * string if moRef is null.
    */
   public static String morefToString(ManagedObjectReference moRef) {
      if (moRef == null) {
         return "";
      }

      return VmodlUtil.morefToString(moRef.getType(), moRef.getValue(), moRef
                        .getServerGuid());
   }

   /**
    * Returns a <code>ManagedObjectReference</code> object based on the
    * specified string in the urn:vmomi:managedType:id... format.
    *
    * @param uid should be in the urn:vmomi:managedType:id... format
    * @return ManagedObjectReference object, null if the given uid String
    * cannot be converted to a ManagedObjectReference object.
    */
   public static ManagedObjectReference stringToMoref(String uid) {
      if (uid == null) {
         return null;
      }

      // Only strings starting with the prefix and a colon are parsed; anything else yields null
      // instead of an error.
      if (!uid.startsWith(MOREF_UID_PREFIX + ":")) {
         return null;
      }

      // The rest is split from the right, so the type may contain colons; for example
      // "urn:vmomi:Folder:group-d1:abc" gives type "Folder", value "group-d1", server "abc".
      String uidSubstring = uid.substring(MOREF_UID_PREFIX.length() + 1);
      Pair<String, String> uidParts = StringUtil
         .removeLastWord(uidSubstring, ':');

      if (uidParts == null) {
         return null;
      }

      String serverUid = uidParts.second;

      // An empty server part becomes null, so "urn:vmomi:Folder:group-d1:" has no server guid.
      if (serverUid != null && serverUid.isEmpty()) {
         serverUid = null;
      }

      uidSubstring = uidParts.first;
      uidParts = StringUtil.removeLastWord(uidSubstring, ':');

      if (uidParts == null) {
         return null;
      }

      String value = uidParts.second;
      // An empty value is stored as null in the same way.
      if (value != null && value.isEmpty()) {
         value = null;
      }
      String type = uidParts.first;

      ManagedObjectReference mor = new ManagedObjectReference(type, value,
         serverUid);
      return mor;
   }

   /**
    * Creates a deep copy of the source ManagedObjectReference - a new instance
    * of MOR object, which has the same properties.
    *
    * @param source the original MOR to be copied.
    * @return the deep copy of the source MOR.
    */
   public static ManagedObjectReference deepCopy(ManagedObjectReference source) {
      if (source == null) {
         return null;
      }
      return new ManagedObjectReference(source.getType(), source.getValue(),
                     source.getServerGuid());
   }

   /**
    * Create an ManagedObjectNotFound fault for the objects that cannot be
    * found.
    *
    * @param objects list of objects which cannot be found
    * @return ManagedObjectNotFound a supported vmodl fault
    */
   public static ManagedObjectNotFound newObjectNotFoundFault(
                     Object[] objects) {
      // Throws on a null array or a null element; an empty array reaches the index below and
      // throws.
      for (Object obj : objects) {
         _logger.error(String.format("The following object cannot be found: %s",
                           obj.toString()));
      }

      // Only the first object sets the fault and message; the rest are only logged.
      Object object = objects[0];
      ManagedObjectNotFound fault = null;

      if (object instanceof ManagedObjectReference) {
         fault = new ManagedObjectNotFound((ManagedObjectReference) object);
      } else {
         fault = new ManagedObjectNotFound();
      }
      fault.setMessage(I18nUtil.getLocalizedString("error.objectNotFound",
                        object.toString()));
      return fault;
   }

   /**
    * Returns the data object type of the specified VC Managed Object.
    *
    * @param moRef the MOREF of the entity, for which the type is retrieved.
    * @return the type of the entity.
    */
   public static Class<?> getType(ManagedObjectReference moRef) {
      return VmodlUtil.getType(moRef);
   }

   /**
    * Returns the data object type of the specified VC Managed Object.
    *
    * @param typeStr the string representation of the MOREF's type that is
    * retrieved.
    * @return the type of the entity.
    */
   public static Class<?> getType(String typeStr) {
      return VmodlUtil.getType(typeStr);
   }

   /**
    * Determines if an entity is of a concrete typed object by its Managed
    * Object Reference - MOREF.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked.
    * @param compareType String name of the typed object being compared.
    * @return - true, if the entity is of the defined type. <br/>
    * - false, if the entity is not of the defined type or one of the
    * arguments is null.
    */

   public static boolean isOfType(ManagedObjectReference entity,
         String compareType) {
      // Type names are compared ignoring case.
      if (entity != null && !StringUtils.isEmpty(compareType)) {
         String entityType = entity.getType();
         return compareType.equalsIgnoreCase(entityType);
      } else {
         return false;
      }
   }

   /**
    * Determines if an entity matches a concrete typed object by its Type and
    * Managed Object Reference - MOREF.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked.
    * @param clazz Class of the typed object being compared.
    * @return - true, if the entity is of the same type; <br/>
    * - false, if the entity is not of the defined type or one of the
    * arguments is null;
    */

   public static boolean isOfType(ManagedObjectReference entity, Class<?> clazz) {
      if (entity == null || clazz == null) {
         return false;
      } else {
         // The simple class name must match the reference type, so this fails where the binding's
         // wire name differs from the Java name.
         String className = clazz.getSimpleName();
         return className.equalsIgnoreCase(entity.getType());
      }
   }

   /**
    * Check if the passed in MOR's is Root Folder.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked. The value of the Managed Object Reference.
    * @return - true, if the entity value is of Root Folder value. <br/>
    * - false, if the entity value is not of Root Folder value.
    */
   public static boolean isRootFolder(ManagedObjectReference entity) {
      // Exact match on the root value, unlike the folder checks below, which use contains.
      return isOfType(entity, Folder.class.getAnnotation(wsdlName.class).value()) &&
              entity.getValue().equals(VC_CLIENT_FOLDER_ROOT_NAME);
   }

   /**
    * Get the Root Folder moref by a server guid.
    *
    * @param serverGuid server guid.
    * @return -Root Folder moref for any vc in the system.
    */
   public static ManagedObjectReference getRootFolder(final String serverGuid) {
      ManagedObjectReference root = new ManagedObjectReference(
              Folder.class.getAnnotation(wsdlName.class).value(),
                     VC_CLIENT_FOLDER_ROOT_NAME, serverGuid);
      return root;
   }

   /**
    * Check if the passed in MOR's value is of the Network Folder Value.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked. The value of the Managed Object Reference.
    * @return - true, if the entity value is of Network folder value. <br/>
    * - false, if the entity value is not of Network folder value.
    */
   public static boolean isNetworkFolder(ManagedObjectReference entity) {
      // Contains match, so any folder value holding the prefix counts; a Folder with a null value
      // throws here.
      return isOfType(entity, Folder.class.getAnnotation(wsdlName.class).value()) &&
              entity.getValue().contains(NETWORK_FOLDER_VALUE);
   }

   /**
    * Check if the passed in MOR value is of the Host Folder Value.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked. The value of the Managed Object Reference.
    * @return - true, if the entity value is of Host folder value. <br/>
    * - false, if the entity value is not of Host folder value.
    */
   public static boolean isHostFolder(ManagedObjectReference entity) {
      return isOfType(entity, Folder.class.getAnnotation(wsdlName.class).value()) &&
              entity.getValue().contains(HOST_FOLDER_VALUE);
   }

   /**
    * Check if the passed in MOR value is of the Storage (Datastore) Folder
    * Value.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked. The value of the Managed Object Reference.
    * @return - true, if the entity value is of Storage (Datastore) folder
    * value. <br/>
    * - false, if the entity value is not of Storage (Datastore) folder
    * value.
    */
   public static boolean isStorageFolder(ManagedObjectReference entity) {
      return isOfType(entity, Folder.class.getAnnotation(wsdlName.class).value()) &&
              entity.getValue().contains(DATASTORE_FOLDER_VALUE);
   }

   /**
    * Check if the passed in MOR value is of the Datacenter Folder Value.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked. The value of the Managed Object Reference.
    * @return - true, if the entity value is of Datacenter folder value. <br/>
    * - false, if the entity value is not of Datacenter folder value.
    */
   public static boolean isDatacenterFolder(ManagedObjectReference entity) {
      // The datacenter prefix is also in the root folder value, so the root folder counts as a
      // datacenter folder too.
      return isOfType(entity, Folder.class.getAnnotation(wsdlName.class).value()) &&
              entity.getValue().contains(DATACENTER_FOLDER_VALUE);
   }

   /**
    * Check if the passed in MOR value is of the VM Folder Value.
    *
    * @param entity The Managed Object Reference (MOREF) of the entity being
    * checked. The value of the Managed Object Reference.
    * @return - true, if the entity value is of VM folder value. <br/>
    * - false, if the entity value is not of VM folder value.
    */
   public static boolean isVmFolder(ManagedObjectReference entity) {
      return isOfType(entity, Folder.class.getAnnotation(wsdlName.class).value()) &&
              entity.getValue().contains(VM_FOLDER_VALUE);
   }

   /**
    * Method to check two Managed Object References for equality. Two ManagedObjectReferences are
    * equals if their Type, Value and ServerGuid values are equal.
    *
    * @param object1 Managed Object Reference to compare for equality with
    * object2 references.
    * @param object2 Managed Object Reference to compare for equality with
    * object1 references.
    * @return - true, if Managed Object References are the same. <br/>
    * - false if the references are not the same - one of them is null or its
    * Type, Value or ServerGuid values are not equal.
    */
   public static Boolean areEqual(ManagedObjectReference object1, ManagedObjectReference object2) {

      if ((object1 == null) || (object2 == null)) {
         return false;
      }

      // Null and empty strings count as equal for each part, so two references without a server
      // guid still match.
      return isMorPropertyEqual(object1.getValue(), object2.getValue()) &&
               isMorPropertyEqual(object1.getType(), object2.getType()) &&
                 isMorPropertyEqual(object1.getServerGuid(), object2.getServerGuid());
   }

   /**
    * Method to compare two object properties taking into account that one of two of them can be null.
    *
    * @param property1 property to comapre
    * @param property2 property to compare
    * @return - true, if the properties are the same. <br/>
    * - false if the properties are not the same - one of them is only null or values are not equal.
    */
   private static Boolean isMorPropertyEqual(String property1, String property2) {
      if (StringUtils.isEmpty(property1)) {
         return (StringUtils.isEmpty(property2));
      } else {
         return property1.equals(property2);
      }
   }

   /**
    * Returns a Entity type translated into a localized String.
    *
    * @param rawType Type of the localized String.
    * @return String translated from the passed in key.
    */
   public static String getLocalizedEntityType(String rawType) {
      // A null type throws on the first comparison below.
      String retVal = rawType;

      // Clusters and plain compute resources use their own keys; every other type maps to
      // "<type>.text".
      if (rawType.equals("ClusterComputeResource")) {
         retVal = I18nUtil.getLocalizedString("Cluster.text");
      } else if (rawType.equals("ComputeResource")) {
         retVal = I18nUtil.getLocalizedString("Host.text");
      } else {
         retVal = I18nUtil.getLocalizedString(String.format("%s.text", rawType));
      }

      return retVal;
   }
}
