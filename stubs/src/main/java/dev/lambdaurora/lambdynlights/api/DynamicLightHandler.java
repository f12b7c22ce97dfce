// Stand-in for LambDynamicLights (dev.lambdaurora.lambdynlights), not served by any registry: gives the light level an entity sheds.
package dev.lambdaurora.lambdynlights.api;

@FunctionalInterface
public interface DynamicLightHandler<T> {

    int getLuminance(T lambda);
}
