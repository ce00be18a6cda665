package com.vmware.vise.vim.commons.vcservice.impl;

/**
 * Available states of authentication for each endpoint taking part in a linked group. Every state is unique.
 * The states are considered transactional which allows detecting simultaneously started authentication 
 * or logout related operations from each other. 
 * 
 * Transition between states is validated. Not all states can be switched into each other. 
 * The order of the states should be as below 
 * NOT_AUTHENTICATED -> AUTHENTICATING -> AUTHENTICATED -> LOGGED_OUT
 */
public enum AuthenticationState {

    /**
     * initial state - endpoint not authenticated
     */
    NOT_AUTHENTICATED,
    /**
     * transactional state while authentication ongoing
     */
    AUTHENTICATING,
    /**
     * active state - endpoint is authenticated
     */
    AUTHENTICATED,
    /**
     * transactional state while logout ongoing
     */
    LOGGED_OUT;
    
    /** validate transition from one state to another */ 
    static boolean isTransitionOk(AuthenticationState fromState, AuthenticationState toState) {
        // A null toState throws NullPointerException from the switch; a null fromState just yields
        // false, since equals is called on the constant.
        switch (toState) {
            case AUTHENTICATING:
                // from NOT_AUTHENTICATED
                return AuthenticationState.NOT_AUTHENTICATED.equals(fromState);
            case AUTHENTICATED:
                //from AUTHENTICATING
                return AuthenticationState.AUTHENTICATING.equals(fromState);
            case LOGGED_OUT:
                //from AUTHENTICATED
                return AuthenticationState.AUTHENTICATED.equals(fromState);
            // Both an aborted login (AUTHENTICATING) and a logout from AUTHENTICATED may return to
            // the initial state, so an endpoint can be authenticated again.
            case NOT_AUTHENTICATED:
                // from AUTHENTICATED or from AUTHENTICATING
                return (AuthenticationState.AUTHENTICATED.equals(fromState) ||
                        AuthenticationState.AUTHENTICATING.equals(fromState));
            default:
                break;
        }
        // Any pair not listed above, including a state to itself, is rejected, so repeating the
        // same transition is reported as not allowed.
        return false;
    }
}
