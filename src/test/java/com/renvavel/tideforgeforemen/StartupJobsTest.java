package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupJobsTest {
    @Test
    void dataReloadLoadsProceduralAndAuthoredPlans() {
        try (TestHost host = new TestHost()) {
            assertEquals(578, host.command("/foremen blueprints"));
            assertTrue(host.chat().contains("tideforge_foremen:culture_townhouse · builder"));
        }
    }
}
