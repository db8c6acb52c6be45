/*
 * Names the two kinds of contact channel: phone and email.
 */
package com.obrerio.android.domain.identity

enum class ContactKind { PHONE, EMAIL }
