/*
 * Contract for entities that fill themselves from servlet request parameters and return the result
 * as T.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

interface BuildableFromRequest<T>
{
	public T fromRequest(HttpServletRequest request);
}
