/*
 * Answers GET requests to /error with a JSON body that wraps a "Page not found" exception, always
 * with status 404, whatever caused the request to reach /error.
 */
package drasatro.portal.controllers;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PortalErrorController implements ErrorController {
	
	public PortalErrorController() {

	}
	
	@GetMapping(
			path = "/error",
			produces = MediaType.APPLICATION_JSON_VALUE
			)
	@ResponseBody
	public ResponseEntity<PortalController.PortalErrorWrapper> error404() {
		PortalController.PortalErrorWrapper errorWrapper = new PortalController.PortalErrorWrapper(new Exception("Page not found"));
		return ResponseEntity.status(HttpStatus.NOT_FOUND).body(errorWrapper);
	}
	
}
