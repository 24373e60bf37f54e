package com.obmelio.configuration;

/**
 * Product settings of this build: the phone player, under the Obmelio brand.
 */
public class Configuration {
    /**
     * 0 is the phone player (HF); 1 would be the portable-player (DAP) hardware build.
     */
    public static int getProductType() {
        return 0;
    }

    /**
     * 0 is Pioneer, 1 is Obmelio.
     */
    public static int getProductBrand() {
        return 1;
    }
}
