/*
 * Names the two modes an emergency controller can be in.
 */
package com.alrono.wisoapp.framework.state;

public enum AgentState {
    STATE_STAND_BY,
    STATE_EMERGENCY
}
