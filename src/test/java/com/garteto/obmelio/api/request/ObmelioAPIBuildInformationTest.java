package com.garteto.obmelio.api.request;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ObmelioAPIBuildInformationTest {

    @Test
    public void noModelIsKnownAsRebornOrGemini() {
        // The maker's model lists are not known, so every model takes the Gemini sizes.
        for (String model : new String[]{"robolectric", "Pixel 8", "", null}) {
            assertFalse(ObmelioAPIBuildInformation.checkModelTypeReborn(model));
            assertFalse(ObmelioAPIBuildInformation.checkModelTypeGemini(model));
        }
    }
}
