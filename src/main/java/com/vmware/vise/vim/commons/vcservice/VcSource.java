package com.vmware.vise.vim.commons.vcservice;

import java.util.List;

public interface VcSource {

   /**
    * Returns {@code ServerInfoEx} instances for the "connected" vCs from this
    * vC's topology based on the provided {@code strategy}.
    *
    * @param strategy strategy for which of the "connected" vCs to fetch
    *
    * @return a list, possibly empty, of {@code ServerInfoEx} instances for the
    * "connected" vCs from this vC's topology
    *
    * @see {@linkplain Strategy}
    */
   public List<ServerInfoEx> getVcs(final Strategy strategy);

   /**
    * Returns {@code ServerInfoEx} instances for the "connected" vCs, according
    * to this {@code VcSource}'s strategy.
    *
    * @return a list, possibly empty, of {@code ServerInfoEx} instances for the
    * "connected" vCs
    */
   public List<ServerInfoEx> getVcs();

   /**
    * Return the key of the {@code ServerInfoEx} object for the local vC as
    * returned from this {@code getVcs} method.
    */
   public String getServiceIdOfLocalVc();

   /**
    * NEAREST and LATEST select which connected vCs getVcs(Strategy) returns.
    */
   public enum Strategy {
      NEAREST,
      LATEST,
   }

}
