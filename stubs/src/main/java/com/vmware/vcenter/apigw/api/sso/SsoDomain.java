// Stand-in for the SSO library (outside code): an SSO domain, equal by id, name and type.
package com.vmware.vcenter.apigw.api.sso;

import java.util.Objects;

public final class SsoDomain {

   private final String _id;
   private final String _name;
   private final String _type;

   public SsoDomain(String id, String name, String type) {
      _id = id;
      _name = name;
      _type = type;
   }

   public String getType() {
      return _type;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof SsoDomain)) {
         return false;
      }
      SsoDomain other = (SsoDomain) obj;
      return Objects.equals(_id, other._id) && Objects.equals(_name, other._name)
            && Objects.equals(_type, other._type);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_id, _name, _type);
   }

   @Override
   public String toString() {
      return _name + " (" + _id + ", " + _type + ")";
   }
}
