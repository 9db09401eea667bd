package com.lormevio.accounting.event;

/**
 * Posted when a skin was deleted.
 */
public class SkinDeletedEvent {
}
