// Hands the named fields of the page to the app and opens the app's command.
function sendForm(fields, command) {
	var data = {};
	for (var i = 0; i < fields.length; i++) {
		data[fields[i]] = document.getElementById(fields[i]).value;
	}
	WebviewInterface.formData(JSON.stringify(data));
	window.location.href = 'intern:' + command;
}
