/*
 * Spring MVC interceptor that sets the same UTF-8 encoding and header values as
 * PortalRequestFilter and registers itself through addInterceptors as its own WebMvcConfigurer.
 * For requests that Spring MVC handles, the filter runs first and this preHandle runs later.
 * Because both use setHeader and setDateHeader, each header name ends up with one value rather
 * than two.
 */
package drasatro.portal.webappconfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import drasatro.portal.util.PortalConstants.GeneralConstants;

@Component
public class PortalRequestInterceptor implements HandlerInterceptor, WebMvcConfigurer
{
    
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        response.setCharacterEncoding("utf-8");

        //Add in headers
        Instant expires = Instant.now().minus(10L, ChronoUnit.DAYS);
        response.setDateHeader("Expires", expires.toEpochMilli());
	response.setHeader("Pragma", "no-cache");
	response.setHeader("Cache-control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
	response.setHeader("X-Developed-By","Example Studio <dev@studio.example>");
	response.setHeader("X-Powered-By", "Demo Engine 1.0");
	response.setHeader("Server", "Demo WS");
	response.setHeader("X-Content-Type-Options", "nosniff");
	response.setHeader("X-Webapp-Version", GeneralConstants.WEBAPP_VERSION);
	response.setHeader("X-Webapp-Version-Code", String.valueOf(GeneralConstants.WEBAPP_VERSION_INT));
        // Returning true lets the handler run; returning false would stop processing here.
        return true;
    }

    /**
     * Does nothing, because every header is already set before the handler runs.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }
    
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Added with no path patterns, so it applies to every path the dispatcher maps.
        registry.addInterceptor(this);
    }
}
