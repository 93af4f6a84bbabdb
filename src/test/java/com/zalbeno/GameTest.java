package com.zalbeno;

import org.junit.jupiter.api.AfterAll;

/** A test class that shares one {@link Game}, started by its own @BeforeAll and stopped here. */
abstract class GameTest {
    static Game g;

    @AfterAll
    static void stop() {
        g.launcher.stop();
    }
}
