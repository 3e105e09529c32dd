/*
 * Plain holder pairing a brand name with a healthDolor value, a boxed Long that stays null until
 * set.
 */
package com.jalvotia.models.tos;

public class SwipedData {
    private String brandName;
    private Long healthDolor;

    public Long getHealthDolor(){
        return healthDolor;
    }

    public void setHealthDolor(Long healthDolor) {
        this.healthDolor = healthDolor;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }
}
