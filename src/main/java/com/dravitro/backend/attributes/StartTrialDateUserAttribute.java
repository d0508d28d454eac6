package com.dravitro.backend.attributes;

/**
 * A date attribute stored under NAME and always sent with SET.
 */
public class StartTrialDateUserAttribute extends DateUserAttribute {

    public static final String NAME = "trial_start_date";

    @Override
    protected String getName() {
        return NAME;
    }
}
