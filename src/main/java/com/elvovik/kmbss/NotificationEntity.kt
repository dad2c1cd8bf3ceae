/*
 * Declares an empty class, NotificationEntity, with no fields or methods.
 */
package com.elvovik.kmbss

class NotificationEntity
