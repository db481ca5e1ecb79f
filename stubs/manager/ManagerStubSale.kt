// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for sale and POS documents.
package stubs.manager

internal fun ManagerStub.installSale() {
}
