/*
 * Boots the Spring context; the component scan from this package also reaches the index pool, its
 * properties and the query counter.
 */
package eu.bratavex.scholexplorer.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ScholixApiApplication {

    public static void main(String[] args) {
        SpringApplication.run(ScholixApiApplication.class, args);
    }
}
