package com.daldanix;

import com.daldanix.base.BaseDef;

/**
 * The switches of this build, read through Def. Those shared by every build come from BaseDef.
 */
public class Def extends BaseDef {
    /**
     * A non-zero color replaces the stored positive sentiment color on onboarding screens. Zero
     * means no override.
     */
    public static final int ONBOARD_COLOR = 0;
}
