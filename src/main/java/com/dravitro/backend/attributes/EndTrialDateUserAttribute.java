/*
 * Date attribute sent under trial_end_date, with its setters inherited from DateUserAttribute.
 */
package com.dravitro.backend.attributes;

public class EndTrialDateUserAttribute extends DateUserAttribute {

    public static final String NAME = "trial_end_date";

    @Override
    protected String getName() {
        return NAME;
    }
}
