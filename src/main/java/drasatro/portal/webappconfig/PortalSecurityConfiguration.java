/*
 * Spring Security setup that exposes three beans. The first is a BCrypt password encoder. The
 * second is an in-memory user store seeded with one ADMIN user, whose password that encoder hashes
 * at startup. The third is the HTTP security filter chain.
 */
package drasatro.portal.webappconfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
public class PortalSecurityConfiguration {

        @Bean
        public BCryptPasswordEncoder passwordEncoder() {
                // Strength 4 is the log2 cost, so each hash runs 2^4 = 16 key expansion rounds.
                return new BCryptPasswordEncoder(4);
        }
        
        @Bean
        public UserDetailsService userDetailsService(BCryptPasswordEncoder passwordEncoder) {
                InMemoryUserDetailsManager userDetailsManager = new InMemoryUserDetailsManager();
                // roles adds the ROLE_ prefix, giving this user the authority ROLE_ADMIN.
                userDetailsManager.createUser(User.withUsername("zc-portal").password(passwordEncoder.encode("PASSWORD_PLACEHOLDER")).roles("ADMIN").build());
                return userDetailsManager;
        }
        
        @Bean
        public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
                http
                    .cors((cors) -> cors.disable())
                    .csrf((csrf) -> csrf.disable())
                    .anonymous((anonymous) -> {})
                    .headers((headers) -> headers.frameOptions((frameOptions) -> frameOptions.sameOrigin()));
                return http.build();
        }
}
