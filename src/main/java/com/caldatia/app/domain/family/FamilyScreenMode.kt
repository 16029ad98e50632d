/*
 * The two modes of the family screen: profile switching and member management.
 */
package com.caldatia.app.domain.family

enum class FamilyScreenMode { Switcher, Manager }
