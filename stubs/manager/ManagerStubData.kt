// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for master data, operations, sync pack, acct counters and logs.
package stubs.manager

internal fun ManagerStub.installData() {
}
