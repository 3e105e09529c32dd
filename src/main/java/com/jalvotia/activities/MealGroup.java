/*
 * Contract for a food entry in a meal group: food id, name, quantity and unit can be read and set,
 * while type, grid position and the compulsory flag are read-only.
 */
package com.jalvotia.activities;

//Customized interfaced to be implemented by meal group
public interface MealGroup {

    Long getFOODID();
    String getFOODNAME();
    Float getQTY();
    String getFOODUNIT();
    MealGroupType getType();
    Integer getColumn();
    Integer getRow();
    Boolean getCompulsory();

    void setFOODID(Long newFOODID);
    void setFOODNAME(String newFOODNAME);
    void setQTY(Float newQTY);
    void setFOODUNIT(String newFOODUNIT);

}
