/*
 * Holds a ServiceClient; only the service is stored from the constructor arguments.
 */
package unnamed;

public final class ServiceHolder2 {
   public final ServiceClient service;

   public ServiceHolder2(ServiceClient service, ClientConfig config) {
      this.service = service;
   }
}
