/*
 * Carries the outcome of an attempt to activate a projection. of() pairs any status with an empty
 * instance, and activated() sets ACTIVATED together with the created instance.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.projection.ProjectionInstance;

import java.util.Optional;

public record ProjectionActivationResult(ProjectionActivationStatus status, Optional<ProjectionInstance> instance) {
	public boolean isActivated() {
		return status == ProjectionActivationStatus.ACTIVATED;
	}
	public static ProjectionActivationResult of(ProjectionActivationStatus status) {
		return new ProjectionActivationResult(status, Optional.empty());
	}
	public static ProjectionActivationResult activated(ProjectionInstance instance) {
		return new ProjectionActivationResult(ProjectionActivationStatus.ACTIVATED, Optional.of(instance));
	}
}
