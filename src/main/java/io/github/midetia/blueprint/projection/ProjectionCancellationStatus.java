/*
 * Results a request to cancel a projection can report; CANCELLED is the only success value.
 */
package io.github.midetia.blueprint.projection;

public enum ProjectionCancellationStatus {
	CANCELLED,
	NO_ACTIVE_PROJECTION,
	NOT_PLACED_BY_PLAYER
}
