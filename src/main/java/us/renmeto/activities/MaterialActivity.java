package us.renmeto.activities;

import us.renmeto.utils.BuildUtils;

public class MaterialActivity extends BaseActivity {

    /**
     * Material design (Lollipop and later) gets the material drawer layout.
     */
    public static boolean isMaterial() {
        return BuildUtils.isLollipopOrLater();
    }
}
