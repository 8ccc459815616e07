/*
 * Contract for opening, deleting and listing named resources addressed by URI. Opening takes
 * options and a mode string and may fail with a CodedException.
 */
package app.resource;

import app.store.CodedException;
import app.store.ResourceOptions;

import app.store.NamedHandle;

import java.net.URI;
import java.util.Set;

public interface ResourceClient {
	
	NamedHandle openResource(URI subject, ResourceOptions options, String mode) throws CodedException;
	void deleteResource(URI subject);
	Set<String> listNames();
}
