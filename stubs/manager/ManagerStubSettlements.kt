// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for open debts, payment types and settlements.
package stubs.manager

internal fun ManagerStub.installSettlements() {
}
