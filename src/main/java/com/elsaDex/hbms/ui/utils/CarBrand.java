/*
 * Plain holder pairing an icon value with a brand name; both are set at construction and can be
 * replaced later through the setters.
 */
package com.elsaDex.hbms.ui.utils;

public class CarBrand {
    private int carBrandIcon;
    private String carBrandName;

    public CarBrand(int carBrandIcon, String carBrandName) {
        this.carBrandIcon = carBrandIcon;
        this.carBrandName = carBrandName;
    }

    public int getCarBrandIcon() {
        return carBrandIcon;
    }

    public void setCarBrandIcon(int carBrandIcon) {
        this.carBrandIcon = carBrandIcon;
    }

    public String getCarBrandName() {
        return carBrandName;
    }

    public void setCarBrandName(String carBrandName) {
        this.carBrandName = carBrandName;
    }
}
