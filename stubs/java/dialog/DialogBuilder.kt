// Stand-in for the vendor UI library's alert dialog builder under its second name: the same class as
// alertdialog.DialogBuilder (one role under two names).
package dialog

typealias DialogBuilder = alertdialog.DialogBuilder
