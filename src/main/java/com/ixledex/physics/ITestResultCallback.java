package com.ixledex.physics;

/**
 * Receives every hit of a ray or sweep test of {@link PhysicWorld}.
 */
public interface ITestResultCallback {
    /**
     * The result is reused for the next hit, so its values must be copied.
     * 
     * @return the hit fraction from which on further hits are of no interest (1 for all)
     */
    float addResult(TestResult result);
}
