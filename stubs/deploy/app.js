// Sample project script (version 1.0) of the stand-in deployment.
var application = { name: "ERP", start: "main" };
