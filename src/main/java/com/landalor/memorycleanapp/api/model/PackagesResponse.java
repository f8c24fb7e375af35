/*
 * Gson body of the packages call; packages stays null if the body lacks that key.
 */
package com.landalor.memorycleanapp.api.model;

import java.util.List;

public class PackagesResponse {
    public List<String> packages;
}
