package com.hp.lhagent.model;

/**
 * Represents common model for all Event payloads
 */
public interface IAnalyticsEventPayload {
    // This interface marks model classes that will
    // be part of "payload " JSON object in Event
}
