package com.soldevik.util;

/**
 * Container class for notifications lock.
 */
public final class NotificationsLock {
}
