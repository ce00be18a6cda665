/*
 * Supplies a VcAwareSharedHttpConfigPool as a factory bean, filling this class's builder through
 * the superclass's field population.
 */
package com.vmware.vise.vim.commons.vmomi.vc;

import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPoolFactoryBean;

public class VcAwareSharedHttpConfigPoolFactoryBean
      extends SharedHttpConfigPoolFactoryBean {

   @Override
   public VcAwareSharedHttpConfigPool getObject() throws Exception {
      final VcAwareSharedHttpConfigPool.Builder builder =
            new VcAwareSharedHttpConfigPool.Builder();

      populateBuilderFields(builder);

      return builder.build();
   }

   public Class<?> getObjectType() {
      return VcAwareSharedHttpConfigPool.class;
   }

   /**
    * Reports that the bean is one shared pool instance.
    */
   public boolean isSingleton() {
      return true;
   }
}
