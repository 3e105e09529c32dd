/*
 * Sugar ORM record of one weight reading with its date, client and sent flag.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

import java.util.Date;

public class WeightRecord extends SugarRecord {
    public Date date;
    public Float weight;
    public Client client;
    public Boolean sentFlag;
}
