/*
 * An empty subclass that captures HashMap<String, Boolean> as a Guava TypeToken.
 */
package com.jalvotia.activities;

import com.google.common.reflect.TypeToken;

import java.util.HashMap;

public class HashMapBooleanTypeToken extends TypeToken<HashMap<String, Boolean>>
{
}
