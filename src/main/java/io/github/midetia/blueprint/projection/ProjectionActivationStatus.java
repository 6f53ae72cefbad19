/*
 * Outcomes of an attempt to activate a projection; isActivated treats only ACTIVATED as success.
 */
package io.github.midetia.blueprint.projection;

public enum ProjectionActivationStatus {
	ACTIVATED,
	BLUEPRINT_NOT_FOUND,
	BLUEPRINT_DATA_MISSING,
	WORKSPACE_DIMENSION_FORBIDDEN,
	PROJECTION_ALREADY_ACTIVE,
	PROJECTION_OUT_OF_REGION,
	PROJECTION_NOT_IN_BUILD_REGION
}
