// Stands in for the app's backend REST API (test/dev stub): the service plan web page the app shows
// in its WebView. It lists the device's plans as getstripeplans answers them and calls the app's
// JavaScript interface ("Android", WebViewImplementation) from its buttons.
package com.velmebex.backend

/**
 * GET /store/plans/{deviceId} (Authorization: Bearer, sent by the app with loadUrl) -> HTML.
 */
internal fun BackendServer.registerServicePlanPage(router: Router) {
    router.add("GET", "/store/plans/{deviceId}") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        val plans = router.find("GET", "/api/store/getstripeplans/${device.id}").first(req).body
        val termsUrl = settings.get("termsUrl")?.asString ?: ""
        Reply(200, servicePlanHtml(device, gson.toJson(plans), gson.toJson(termsUrl)), "text/html; charset=utf-8")
    }
}

private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun servicePlanHtml(device: Device, plansJson: String, termsUrlJson: String) = """<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"></head>
<body>
<p>${html(device.name)} (${html(device.serialNumber)}): service plan <b>${html(device.planStatus)}</b></p>
<div id="plans"></div>
<p><input id="code" placeholder="Prepaid code"> <button onclick="redeem()">Apply code</button></p>
<p><a href="#" onclick="help()">About service plans</a></p>
<p id="message"></p>
<button onclick="Android.finish()">Close</button>
<script>
var plans = $plansJson;
plans.forEach(function (p, i) {
  var b = document.createElement('button');
  b.textContent = p.name + ': ' + p.priceDescription + ' (' + p.billingDescription + ')';
  b.onclick = function () {
    Android.startSubscriptionCheckout(p.id, p.name, p.BillingCostIncludingDiscount, p.NextBillingDate || '', 'onCheckout');
  };
  document.getElementById('plans').appendChild(b);
});
function redeem() {
  var code = document.getElementById('code').value.trim();
  if (code) Android.startPrepaidCheckout(code, 'Prepaid code ' + code, 'onCheckout');
}
// true: the checkout was sent, so the page is loaded again a moment later to show the plan's state.
function onCheckout(sent) {
  if (!sent) {
    Android.showModal('Payment', 'No payment method could be used.', 'OK', null, null, 'onModal');
    return;
  }
  document.getElementById('message').textContent = 'Checkout sent.';
  Android.showWait(true);
  setTimeout(function () { Android.showWait(false); Android.startScreen(location.pathname); }, 1500);
}
function help() {
  Android.showModal('Service plans', 'A service plan keeps the tracker connected.', 'OK', null, 'Terms', 'onModal');
}
function onModal(option) {
  if (option == 2) Android.openWeb($termsUrlJson);
}
Android.setScreenTitle('Service plans');
Android.setNavigationButton(true);
</script>
</body>
</html>
"""
