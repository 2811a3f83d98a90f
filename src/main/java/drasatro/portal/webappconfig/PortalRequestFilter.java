/*
 * Servlet filter that, for each request it handles, forces UTF-8 response encoding and sets
 * no-cache and identification headers. It then passes the request down the chain. The @Component
 * annotation lets Spring create it as a bean.
 */
package drasatro.portal.webappconfig;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.springframework.stereotype.Component;

import drasatro.portal.util.PortalConstants.GeneralConstants;

@Component
public class PortalRequestFilter implements Filter {

	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletResponse servletResponse = (HttpServletResponse)response;
		servletResponse.setCharacterEncoding("utf-8");
		
		//Add in headers
                Instant expires = Instant.now().minus(10L, ChronoUnit.DAYS);
                servletResponse.setDateHeader("Expires", expires.toEpochMilli());
		servletResponse.setHeader("Pragma", "no-cache");
		servletResponse.setHeader("Cache-control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
		servletResponse.setHeader("X-Developed-By", "Example Studio <dev@studio.example>");
		servletResponse.setHeader("X-Powered-By", "Demo Engine 1.0");
		servletResponse.setHeader("Server", "Demo WS");
		servletResponse.setHeader("X-Content-Type-Options", "nosniff");
		servletResponse.setHeader("X-Webapp-Version", GeneralConstants.WEBAPP_VERSION);
		servletResponse.setHeader("X-Webapp-Version-Code", String.valueOf(GeneralConstants.WEBAPP_VERSION_INT));
		
		// Headers are set before chain.doFilter so they are already in place before any downstream
		// code can commit the response.
		chain.doFilter(request, servletResponse);
	}

}
