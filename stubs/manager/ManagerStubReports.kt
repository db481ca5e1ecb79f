// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for sales reports and the recapitulation.
package stubs.manager

internal fun ManagerStub.installReports() {
}
