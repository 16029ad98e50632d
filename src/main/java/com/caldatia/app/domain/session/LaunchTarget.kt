/*
 * Lists the screens that launchTarget can choose when the app starts.
 */
package com.caldatia.app.domain.session

enum class LaunchTarget {
    Welcome,
    ProfileSetup,
    Notifications,
    Success,
    Dashboard
}
