/* Placeholder for the script that the SmartForms portlets load in the page header; it has no code yet. */
