// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for delivery requests, customer orders, transfers, revisions.
package stubs.manager

internal fun ManagerStub.installDocuments() {
}
