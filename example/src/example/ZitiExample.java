/*
 * Runs a one-shot demonstration against a controller. It starts a non-web Spring context only to
 * borrow its RestTemplateBuilder, builds an API client that logs in with username and password,
 * then creates two services, lists them, looks one up, patches one and deletes both, printing each
 * result. Every step uses the one services API taken from the client's edge view, and the deletes
 * rely on the ids returned by create.
 */
package example;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.vdurmont.semver4j.Semver;

import io.taltenor.ziti.client.ZitiApiClient;
import io.taltenor.ziti.client.ZitiApiClientFactory;
import io.taltenor.ziti.client.ZitiEntityApi;
import io.taltenor.ziti.client.ZitiSessionToken.ZitiTokenType;
import io.taltenor.ziti.client.ZitiUPDBAuthenticationProvider;
import io.taltenor.ziti.client.ZitiUPDBAuthenticationProvider.ZitiSecret;
import io.taltenor.ziti.client.criteria.Filter;
import io.taltenor.ziti.client.criteria.Sort;
import io.taltenor.ziti.domain.VersionInfo;
import io.taltenor.ziti.domain.service.CreateZitiService;
import io.taltenor.ziti.domain.service.PatchZitiService;
import io.taltenor.ziti.domain.service.ZitiService;

import java.net.URI;
import java.util.Set;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Example: a Spring application that manages services on a controller.
 * Arguments: controller address, controller version, admin username, admin password.
 */
@Configuration(proxyBeanMethods = false)
@EnableAutoConfiguration
public class ZitiExample {

    public static void main(String[] args) {
        // Try-with-resources closes the Spring context whether the demo ends or fails, and
        // WebApplicationType.NONE keeps it from starting a web server.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ZitiExample.class)
                .web(WebApplicationType.NONE).bannerMode(Banner.Mode.OFF).logStartupInfo(false).run()) {
            // Arguments are read by position without checks, so fewer than four throws
            // ArrayIndexOutOfBoundsException.
            URI address = URI.create(args[0]);
            var factory = new ZitiApiClientFactory(context.getBean(RestTemplateBuilder.class), Caffeine.newBuilder().build(), 5, 5, 15);
            // The management address is the controller address with /edge/management/v1 appended
            // as text, so an address X becomes X/edge/management/v1. The secrets supplier reads
            // the arguments again each time it is called.
            ZitiApiClient client = factory.getClient(new Semver(args[1]), address, args[2], ZitiUPDBAuthenticationProvider.builder()
                    .edgeAddress(URI.create(address + "/edge/management/v1"))
                    .secretsSupplier(() -> ZitiSecret.builder().username(args[2]).password(args[3]).build())
                    .zitiTokenTypeSupplier(() -> ZitiTokenType.SESSION)
                    .build());

            // An empty version result prints unknown instead of failing.
            System.out.println("Controller version: " + client.edge().version().map(VersionInfo::getVersion).orElse("unknown"));

            ZitiEntityApi<ZitiService> services = client.edge().services();
            ZitiService web = services.create(service("example-web"));
            ZitiService db = services.create(service("example-db"));
            System.out.println("Created: " + web.getName() + " " + web.getId() + ", " + db.getName() + " " + db.getId());

            // The filter matches any service whose name contains example-, so services left over
            // from other runs also appear in the list.
            var listed = services.find(Filter.where(Filter.contains("name", "example-")), Sort.of("name"));
            System.out.println("Listed with filter: " + listed.stream().map(ZitiService::getName).toList());

            System.out.println("Got by name: " + services.getByName("example-web").map(ZitiService::getId).orElse("none"));

            ZitiService patched = services.patch(web.getId(), new PatchZitiService("example-web-2", null, Set.of("web"), null, null));
            System.out.println("Patched: " + patched.getName() + " roles " + patched.getRoleAttributes());

            // Deletion uses the ids kept from create. The final count also includes any other
            // service whose name matches.
            services.delete(web.getId());
            services.delete(db.getId());
            System.out.println("Deleted both; left: " + services.find(Filter.where(Filter.contains("name", "example-"))).size());
        }
    }

    /**
     * Only the name is set, and the create payload's other fields stay at their defaults.
     */
    private static CreateZitiService service(String name) {
        var create = new CreateZitiService();
        create.setName(name);
        return create;
    }
}
