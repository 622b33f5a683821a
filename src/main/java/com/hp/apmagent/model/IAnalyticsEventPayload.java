/*
 * An empty interface that declares no methods, so implementing it requires nothing.
 */
package com.hp.apmagent.model;

public interface IAnalyticsEventPayload {
}
