/*
 * Declares the Retrofit endpoints the app calls on its backend, one suspend method per GET or POST
 * under a relative api/ path, with arguments bound as path segments, query parameters or a
 * converted request body. Every method returns a Retrofit Response, so HTTP error statuses come
 * back as values instead of exceptions, and callers must check isSuccessful before trusting
 * body(). A nullable query argument that is null is left out of the URL, while a Kotlin default
 * value is filled in on the calling side and so is always sent. The interface holds no state and
 * no call here depends on another having run first.
 */
package com.lanlavo.fastpos.data.network

import com.lanlavo.fastpos.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastpos.data.model.BaseCurrencyDTO
import com.lanlavo.fastpos.data.model.BootstrapResponseDTO
import com.lanlavo.fastpos.data.model.CreateCreditNoteResponseDTO
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptResponseDTO
import com.lanlavo.fastpos.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastpos.data.model.CreateInvoiceResponseDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.CreatePartnerFromBulstatRequestDTO
import com.lanlavo.fastpos.data.model.CreatePartnerFromBulstatResponseDTO
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.CreatePartnerResponseDTO
import com.lanlavo.fastpos.data.model.CreateRevisionBatchRequestDTO
import com.lanlavo.fastpos.data.model.CreateTransferBatchRequestDTO
import com.lanlavo.fastpos.data.model.CreateTransformationRequestDTO
import com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LabelTemplatesPackDTO
import com.lanlavo.fastpos.data.model.LastPriceRowDTO
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.MarkSrcDocRequestDTO
import com.lanlavo.fastpos.data.model.MicroinvestDraftRequestDTO
import com.lanlavo.fastpos.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastpos.data.model.NextInvoiceNumberResponseDTO
import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO
import com.lanlavo.fastpos.data.model.OfflineAcctCountersResponseDTO
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastpos.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastpos.data.model.PartnerLookupResponseDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.data.model.PaymentDTO
import com.lanlavo.fastpos.data.model.PaymentTypeDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.fastpos.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsResponseDTO
import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastpos.data.model.StockReportDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO
import com.lanlavo.fastpos.data.model.UserDTO
import com.lanlavo.fastpos.data.model.UserForObjectDTO

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation of this interface at runtime; none of the paths start with a
 * slash, so each is appended to the base URL's path rather than replacing it.
 */
interface MicroinvestApiService {

    /**
     * Retrofit URL-encodes the device id into its path segment, so a value containing a slash
     * stays one segment instead of adding a path level.
     */
    @GET("api/bootstrap/{deviceId}")
    suspend fun getBootstrap(
        @Path("deviceId") deviceId: String,
    ): Response<BootstrapResponseDTO>

    /**
     * Takes no arguments and parses the whole response into one label template pack.
     */
    @GET("api/mobile-app/label-templates")
    suspend fun getLabelTemplates(): Response<LabelTemplatesPackDTO>

    @GET("api/proxy/currency/base")
    suspend fun getBaseCurrency(): Response<BaseCurrencyDTO>

    @GET("api/price-rules/active")
    suspend fun getActivePriceRules(): Response<PriceRulesActiveCacheDTO>

    /**
     * Single preview; the batch endpoint below takes its own request type, and both send their
     * argument as the request body through the configured converter.
     */
    @POST("api/price-rules/preview")
    suspend fun previewPriceRule(
        @Body request: PriceRulePreviewRequestDTO,
    ): Response<PriceRulePreviewResponseDTO>

    @POST("api/price-rules/preview-batch")
    suspend fun previewPriceRuleBatch(
        @Body request: PriceRulePreviewBatchRequestDTO,
    ): Response<PriceRulePreviewBatchResponseDTO>

    /**
     * With no argument, page_size=5000 is sent; there is no page parameter here, so only that one
     * page is ever requested.
     */
    @GET("api/proxy/items/groups")
    suspend fun getItemsGroups(
        @Query("page_size") pageSize: Int = 5000,
    ): Response<List<GoodsGroupDTO>>

    @GET("api/proxy/partners/groups")
    suspend fun getPartnersGroups(
        @Query("page_size") pageSize: Int = 5000,
    ): Response<List<PartnersGroupDTO>>

    /**
     * getPaymentTypes() sends no user_id at all, because a null query value is skipped; passing 7
     * sends user_id=7.
     */
    @GET("api/proxy/payments/types")
    suspend fun getPaymentTypes(
        @Query("user_id") userId: Int? = null,
    ): Response<List<PaymentTypeDTO>>

    /**
     * getStore() requests api/proxy/store?page_size=5000 with no object filter; getStore(objectId
     * = 3) adds object_id=3 before the page size.
     */
    @GET("api/proxy/store")
    suspend fun getStore(
        @Query("object_id") objectId: Int? = null,
        @Query("page_size") pageSize: Int = 5000,
    ): Response<List<StoreDTO>>

    /**
     * objectId is non-null with no default, so object_id is always present on this request.
     */
    @GET("api/proxy/payments/open-partners")
    suspend fun getOpenPartnersForObject(
        @Query("object_id") objectId: Int,
    ): Response<com.lanlavo.fastpos.data.model.OpenPartnersForObjectDTO>

    /**
     * getPayments() with no arguments requests operation_type=2&page_size=5000; partner_id and
     * date_from appear only when non-null, and the date string is passed as given, so its format
     * is up to the caller.
     */
    @GET("api/proxy/payments")
    suspend fun getPayments(
        @Query("operation_type") operationType: Int = 2,
        @Query("partner_id") partnerId: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("page_size") pageSize: Int = 5000,
    ): Response<List<PaymentDTO>>

    /**
     * The only endpoint here with a page parameter, and operationType has no default.
     * getOperations(operationType = 1, partnerId = 5) sends
     * operation_type=1&partner_id=5&page=1&page_size=500; reading more than 500 rows means calling
     * again with page = 2 and so on, since nothing in this interface loops.
     */
    @GET("api/proxy/operations")
    suspend fun getOperations(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int? = null,
        @Query("partner_id") partnerId: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("object_id") objectId: Int? = null,
        @Query("partner_company") partnerCompany: String? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500,
    ): Response<List<OperationDTO>>

    /**
     * The default page size here is 50000, ten times that of the group endpoints, and name is
     * dropped from the URL when null.
     */
    @GET("api/proxy/partners")
    suspend fun getPartners(
        @Query("name") name: String? = null,
        @Query("page_size") pageSize: Int = 50000,
    ): Response<List<PartnerDTO>>

    /**
     * Both ids are required; only the date filter can be omitted.
     */
    @GET("api/proxy/partners/last-prices")
    suspend fun getLastPricesForPartner(
        @Query("partner_id") partnerId: Int,
        @Query("operation_type") operationType: Int,
        @Query("date_from") dateFrom: String? = null,
    ): Response<List<LastPriceRowDTO>>

    /** Артикули с маркери по партньора. */
    @GET("api/proxy/partners/item-markers")
    suspend fun getPartnerItemMarkers(
        @Query("partner_id") partnerId: Int,
    ): Response<List<PartnerItemMarkerDTO>>

    /**
     * Takes no filters, so the full location list comes back in one response.
     */
    @GET("api/proxy/locations")
    suspend fun getLocations(): Response<List<LocationDTO>>

    /**
     * Location groups come back as the shared nomenclature group type, the same one used for user
     * groups below.
     */
    @GET("api/proxy/locations/groups")
    suspend fun getLocationGroups(): Response<List<NomenclatureGroupDTO>>

    /**
     * The response type is named by its full package path instead of an import; it behaves the
     * same as the imported ones.
     */
    @GET("api/proxy/users/security")
    suspend fun getUserSecurity(
        @Query("user_id") userId: Int,
    ): Response<com.lanlavo.fastpos.data.model.UserSecurityResponseDTO>

    /**
     * userId is required; the answer is a dedicated response object rather than a bare boolean.
     */
    @GET("api/proxy/users/can-create-partner")
    suspend fun getCanCreatePartner(
        @Query("user_id") userId: Int,
    ): Response<com.lanlavo.fastpos.data.model.CanCreatePartnerResponseDTO>

    @GET("api/proxy/users")
    suspend fun getUsers(): Response<List<UserDTO>>

    @GET("api/proxy/users/groups")
    suspend fun getUserGroups(): Response<List<NomenclatureGroupDTO>>

    @GET("api/proxy/users/for-object")
    suspend fun getUsersForObject(
        @Query("object_id") objectId: Int,
    ): Response<List<UserForObjectDTO>>

    /**
     * user_id defaults to 1 when the caller leaves it out, so it is always sent alongside
     * object_id.
     */
    @GET("api/proxy/offline/acct-counters")
    suspend fun getOfflineAcctCounters(
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int = 1,
    ): Response<OfflineAcctCountersResponseDTO>

    /**
     * skip_server_log is an integer flag sent as 0 unless the caller passes another value, and
     * user_id again defaults to 1.
     */
    @GET("api/proxy/offline/sync-pack")
    suspend fun getOfflineSyncPack(
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int = 1,
        @Query("skip_server_log") skipServerLog: Int = 0,
    ): Response<OfflineSyncPackDTO>

    /**
     * Response of okhttp3.ResponseBody hands back the raw body without conversion, so only the
     * status is typed and callers read or ignore the body themselves; the other logging and write
     * endpoints below use the same return type.
     */
    @POST("api/proxy/offline/sync-log")
    suspend fun insertMobileSyncLog(
        @Body request: MobileSyncLogRequestDTO,
    ): Response<okhttp3.ResponseBody>

    @POST("api/proxy/application-log")
    suspend fun insertApplicationLog(
        @Body request: ApplicationLogInsertRequestDTO,
    ): Response<okhttp3.ResponseBody>

    @POST("api/proxy/microinvest-draft")
    suspend fun createMicroinvestDraft(
        @Body request: MicroinvestDraftRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * Unlike the raw-body writes, the invoice call parses its reply into a typed response.
     */
    @POST("api/proxy/invoices/create")
    suspend fun createInvoice(
        @Body request: CreateInvoiceRequestDTO,
    ): Response<CreateInvoiceResponseDTO>

    /** Нов номер фактура от сървъра за съответния обект. */
    @GET("api/proxy/invoices/next-number")
    suspend fun getNextInvoiceNumber(
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int,
    ): Response<NextInvoiceNumberResponseDTO>

    /** Продажби от Микроинвест по номер фактура. */
    @GET("api/proxy/invoices/sales-by-number")
    suspend fun getSalesForInvoiceNumber(
        @Query("invoice_number") invoiceNumber: String,
        @Query("object_id") objectId: Int? = null,
    ): Response<List<InvoiceSaleRefDTO>>

    /**
     * kind defaults to the string sales; partner, object and user ids are all required.
     */
    @GET("api/proxy/invoices/uninvoiced")
    suspend fun getUninvoicedSales(
        @Query("partner_id") partnerId: Int,
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int,
        @Query("kind") kind: String = "sales",
    ): Response<List<UninvoicedSaleDTO>>

    /**
     * Posts one receipt request and parses the reply into its typed response.
     */
    @POST("api/proxy/invoices/receive-delivery")
    suspend fun receiveDeliveryInvoice(
        @Body request: CreateDeliveryInvoiceReceiptRequestDTO,
    ): Response<CreateDeliveryInvoiceReceiptResponseDTO>

    /**
     * Returns the raw body, so success is judged from the status code alone.
     */
    @POST("api/proxy/operations/mark-src-doc")
    suspend fun markOperationsSrcDoc(
        @Body request: MarkSrcDocRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * A POST with no body parameter: Retrofit sends an empty request body and carries both values
     * in the query string. ecrId has no default, so every caller must pass it explicitly, and
     * passing null drops ecr_id from the URL.
     */
    @POST("api/proxy/fiscal/allocate-unp")
    suspend fun allocateFiscalUnp(
        @Query("user_id") userId: Int,
        @Query("ecr_id") ecrId: String?,
    ): Response<com.lanlavo.fastpos.data.model.FiscalAllocateUnpResponseDTO>

    /**
     * Same query pair as the allocation call, but read with GET.
     */
    @GET("api/proxy/fiscal/unp-counter")
    suspend fun getFiscalUnpCounter(
        @Query("user_id") userId: Int,
        @Query("ecr_id") ecrId: String?,
    ): Response<com.lanlavo.fastpos.data.model.FiscalUnpCounterResponseDTO>

    /**
     * operation_type defaults to 0 while document_number is required, so a caller that wants the
     * default must pass documentNumber by name.
     */
    @GET("api/proxy/fiscal/source-receipt")
    suspend fun getFiscalSourceReceipt(
        @Query("operation_type") operationType: Int = 0,
        @Query("document_number") documentNumber: Int,
    ): Response<com.lanlavo.fastpos.data.model.FiscalSourceReceiptDTO>

    /**
     * Each list element becomes its own acct parameter: listOf(10, 11) sends acct=10&acct=11, and
     * an empty list sends no acct parameter at all.
     */
    @GET("api/proxy/fiscal/sale-accts-with-fiscal-bon")
    suspend fun getSaleAcctsWithFiscalBon(
        @Query("acct") acct: List<Int>,
    ): Response<com.lanlavo.fastpos.data.model.SaleAcctsWithFiscalBonDTO>

    /**
     * Declared as Response of Unit, so any reply body is discarded and callers see only the
     * status.
     */
    @POST("api/proxy/fiscal/record-ecr-receipt")
    suspend fun recordEcrReceipt(
        @Body request: com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO,
    ): Response<Unit>

    /**
     * Returns the open debts as a list of the local open debt model directly.
     */
    @GET("api/proxy/offline/open-debts")
    suspend fun getOfflineOpenDebts(
        @Query("object_id") objectId: Int,
    ): Response<List<com.lanlavo.fastpos.data.model.LocalOpenDebt>>

    /**
     * Posts the settlement request and parses the reply into its typed response.
     */
    @POST("api/proxy/payments/settle")
    suspend fun settlePayments(
        @Body request: SettlePaymentsRequestDTO,
    ): Response<SettlePaymentsResponseDTO>

    /**
     * Every filter is optional and kind defaults to sales, so getSaleDocumentsMeta() sends only
     * kind=sales.
     */
    @GET("api/proxy/sales/meta")
    suspend fun getSaleDocumentsMeta(
        @Query("object_id") objectId: Int? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("document_number") documentNumber: Int? = null,
        @Query("kind") kind: String = "sales",
    ): Response<List<SaleDocumentMetaDTO>>

    /**
     * dateFrom and dateTo are nullable without defaults, so callers must pass them, even as null,
     * while lot and lot_id can be left out.
     */
    @GET("api/proxy/sales/search-by-item")
    suspend fun searchSalesByItem(
        @Query("object_id") objectId: Int,
        @Query("partner_id") partnerId: Int,
        @Query("good_id") goodId: Int,
        @Query("date_from") dateFrom: String?,
        @Query("date_to") dateTo: String?,
        @Query("lot") lot: String? = null,
        @Query("lot_id") lotId: Int? = null,
    ): Response<List<SaleDocumentMetaDTO>>

    /**
     * The request type is named by its full package path; the reply is parsed into the credit note
     * response.
     */
    @POST("api/proxy/credit-notes/create")
    suspend fun createCreditNote(
        @Body request: com.lanlavo.fastpos.data.model.CreateCreditNoteRequestDTO,
    ): Response<CreateCreditNoteResponseDTO>

    /**
     * Name and barcode are both optional; getItems() with neither requests up to 20000 items in
     * one page.
     */
    @GET("api/proxy/items")
    suspend fun getItems(
        @Query("name") name: String? = null,
        @Query("barcode") barcode: String? = null,
        @Query("page_size") pageSize: Int = 20000,
    ): Response<List<ItemDTO>>

    /**
     * Posts the new sale price request and parses a typed reply.
     */
    @POST("api/proxy/items/update-sale-price")
    suspend fun updateItemSalePrice(
        @Body request: com.lanlavo.fastpos.data.model.UpdateSalePriceRequestDTO,
    ): Response<com.lanlavo.fastpos.data.model.UpdateSalePriceResponseDTO>

    /**
     * code is nullable but has no default, so callers must pass it; the reply is a plain list of
     * strings.
     */
    @GET("api/proxy/items/images")
    suspend fun getItemImages(
        @Query("code") code: String?,
    ): Response<List<String>>

    /**
     * Lookup is a POST whose criteria travel in the request body rather than the query string.
     */
    @POST("api/proxy/partners/lookup")
    suspend fun lookupPartner(
        @Body request: PartnerLookupRequestDTO,
    ): Response<PartnerLookupResponseDTO>

    /**
     * Creates a partner from the full request body.
     */
    @POST("api/proxy/partners/create")
    suspend fun createPartner(
        @Body request: CreatePartnerRequestDTO,
    ): Response<CreatePartnerResponseDTO>

    /**
     * Separate creation path keyed by the request's bulstat data, with its own request and
     * response types.
     */
    @POST("api/proxy/partners/create-from-bulstat")
    suspend fun createPartnerFromBulstat(
        @Body request: CreatePartnerFromBulstatRequestDTO,
    ): Response<CreatePartnerFromBulstatResponseDTO>

    /**
     * The body is a list, so one call posts several operations together in a single request.
     */
    @POST("api/proxy/operation")
    suspend fun createOperation(
        @Body operation: List<CreateOperationDTO>,
    ): Response<okhttp3.ResponseBody>

    /**
     * Transfer, revision and transformation writes all return the raw body, so only the status is
     * checked.
     */
    @POST("api/proxy/operation-transfer")
    suspend fun createTransfer(
        @Body request: CreateTransferBatchRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * Sends one revision batch request.
     */
    @POST("api/proxy/operation-revision")
    suspend fun createRevision(
        @Body request: CreateRevisionBatchRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * Sends one transformation request.
     */
    @POST("api/proxy/transformations")
    suspend fun createTransformation(
        @Body request: CreateTransformationRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * Adding and removing a favorite share the same request type.
     */
    @POST("api/proxy/partners/favorite-item")
    suspend fun addFavoriteItem(
        @Body request: FavoriteItemRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * Removal is a POST to a separate path rather than an HTTP DELETE.
     */
    @POST("api/proxy/partners/favorite-item/remove")
    suspend fun removeFavoriteItem(
        @Body request: FavoriteItemRequestDTO,
    ): Response<okhttp3.ResponseBody>

    /**
     * Request and response types are named by their full package paths.
     */
    @POST("api/proxy/devices/switch-user")
    suspend fun switchDeviceUser(
        @Body request: com.lanlavo.fastpos.data.model.SwitchDeviceUserRequestDTO,
    ): Response<com.lanlavo.fastpos.data.model.SwitchDeviceUserResponseDTO>

    /**
     * only_positive is an integer flag defaulting to 1; pass 0 to send only_positive=0, and search
     * is dropped when null.
     */
    @GET("api/proxy/reports/stock")
    suspend fun getStockReport(
        @Query("object_id") objectId: Int,
        @Query("only_positive") onlyPositive: Int = 1,
        @Query("search") search: String? = null,
    ): Response<StockReportDTO>

    /**
     * Stock lots reuse the StoreDTO list type returned by getStore, and both ids are required.
     */
    @GET("api/proxy/reports/stock/lots")
    suspend fun getStockLots(
        @Query("object_id") objectId: Int,
        @Query("good_id") goodId: Int,
    ): Response<List<StoreDTO>>

    /**
     * Every filter is optional, so getRecapitulationReport() sends no query parameters at all.
     */
    @GET("api/proxy/reports/recapitulation")
    suspend fun getRecapitulationReport(
        @Query("object_id") objectId: Int? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
    ): Response<RecapitulationReportDTO>

    /** Всички плащания за обект по посоки и методи. */
    @GET("api/proxy/payments/settlements-report")
    suspend fun getSettlementPaymentsReport(
        @Query("object_id") objectId: Int? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("direction") direction: String = "all",
        @Query("payment_method") paymentMethod: String = "all",
    ): Response<List<SettlementPaymentReportDTO>>

    /** Предложение за заявка за прехвърляне. */
    @GET("api/proxy/transfer-request/suggest")
    suspend fun suggestTransferRequest(
        @Query("work_object_id") workObjectId: Int,
        @Query("source_object_id") sourceObjectId: Int,
        @Query("cover_days") coverDays: Int,
        @Query("analysis_days") analysisDays: Int = 30,
    ): Response<com.lanlavo.fastpos.data.model.TransferRequestSuggestDTO>

    /** Приложени правила (ценоразписи) за операция/документ. */
    @GET("api/proxy/operations/applied-rules")
    suspend fun getAppliedRulesForDocument(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int,
    ): Response<List<com.lanlavo.fastpos.data.model.AppliedRuleLogDTO>>
}
