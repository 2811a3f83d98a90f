/*
 * Entities that render themselves as JSON text and are Serializable.
 */
package drasatro.portal.entities;

import java.io.Serializable;

interface JsonRepresentable extends Serializable
{
    public String toJSON();
}
