package com.landalor.memorycleanapp.api.model;

/**
 * The server's answer to a report. The app reads nothing from it.
 */
public class BaseResponse {
}
