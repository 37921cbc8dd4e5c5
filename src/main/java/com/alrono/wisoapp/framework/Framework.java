package com.alrono.wisoapp.framework;

/**
 * A manager that FrameworkHolder loads by reflection: created with a Context, then initialized,
 * and destroyed when the holder is reset.
 */
public interface Framework {
    void init();

    void destroy();
}
