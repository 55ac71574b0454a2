/*
 * Four account-screen pages, each holding a fixed title string.
 */
package org.melmevik.polyplus.client.gui

enum class AccountsPage(val title: String) {
    Home("Accounts"),
    AddMicrosoft("Add Microsoft account"),
    AddOffline("Add offline account"),
    OnlineServices("Online services"),
}
