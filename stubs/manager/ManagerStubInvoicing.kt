// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for invoices for sales and received delivery invoices.
package stubs.manager

internal fun ManagerStub.installInvoicing() {
}
