// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for storno and credit notes.
package stubs.manager

internal fun ManagerStub.installStorno() {
}
