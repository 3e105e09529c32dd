/*
 * Sugar ORM record of one food rating by a client, with a dislike reason, a send flag, and
 * creation and update dates kept as strings. The constructors fill only the rating fields; the
 * dates come through their setters. getCreatedDate and getUpdatedDate read the createDate and
 * updateDate fields.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class SaveFoodRating extends SugarRecord {
    private String client_id;
    private String food_id;
    private String food_rating;
    private Boolean sendFlag;
    private String dislike_reason;
    private String createDate;
    private String updateDate;

    /**
     * Leaves every field null.
     */
    public SaveFoodRating( ) {
    }


    /**
     * Leaves dislike_reason null; the five-argument form below also sets it.
     */
    public SaveFoodRating(String client_id, String food_id, String food_rating, Boolean sendFlag) {
        this.client_id = client_id;
        this.food_id = food_id;
        this.food_rating = food_rating;
        this.sendFlag = sendFlag;
    }

    public SaveFoodRating(String client_id, String food_id, String food_rating, Boolean sendFlag,String dislike_reason) {
        this.client_id = client_id;
        this.food_id = food_id;
        this.food_rating = food_rating;
        this.sendFlag = sendFlag;
        this.dislike_reason = dislike_reason;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getFood_id() {
        return food_id;
    }

    public String getFood_rating() {
        return food_rating;
    }

    public Boolean getSendFlag() {
        return sendFlag;
    }

    public String getDislike_reason() {
        return dislike_reason;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setFood_id(String food_id) {
        this.food_id = food_id;
    }

    public void setFood_rating(String food_rating) {
        this.food_rating = food_rating;
    }

    public void setSendFlag(Boolean sendFlag) {
        this.sendFlag = sendFlag;
    }

    public void setDislike_reason(String param) {
        this.dislike_reason = param;
    }

    public String getCreatedDate(){
        return createDate;
    }

    /**
     * Dates are free-form strings; nothing here parses or checks them.
     */
    public void setCreatedDate(String param) {
        this.createDate = param;
    }

    public String getUpdatedDate(){
        return updateDate;
    }

    public void setUpdatedDate(String param) {
        this.updateDate = param;
    }

}
