/* The portal's own page script, shared by every page: it fills a list table from a *-list
   JSON and acts on the entries of each row's menu. */

var portalReload = function () {};

/* Loads url with the fields of form#filters into table#list: one cell per column name, then the
   row's menu. The values come HTML-encoded from the server. actions maps a menu entry's
   data-menu-type to a function of that entry's data-* attributes. */
function portalList(url, columns, actions) {
	var form = document.getElementById('filters');
	var message = document.getElementById('message');
	portalReload = function () {
		var query = form ? '?' + new URLSearchParams(new FormData(form)) : '';
		fetch(url + query).then(function (response) { return response.json(); }).then(function (data) {
			var body = document.querySelector('#list tbody');
			body.innerHTML = '';
			message.textContent = '';
			if (!Array.isArray(data)) {
				message.textContent = data.error;
				return;
			}
			data.forEach(function (row) {
				var tr = document.createElement('tr');
				columns.concat(['menu']).forEach(function (column) {
					var td = document.createElement('td');
					td.innerHTML = row[column] == null ? '' : row[column];
					tr.appendChild(td);
				});
				body.appendChild(tr);
			});
			if (data.length == 0) {
				message.textContent = 'Nothing found.';
			}
		}).catch(function (error) { message.textContent = error; });
	};
	if (form) {
		form.addEventListener('submit', function (event) { event.preventDefault(); portalReload(); });
	}
	document.addEventListener('click', function (event) {
		var button = event.target.closest('button[data-button-type="open-menu"]');
		var item = event.target.closest('li.mdc-deprecated-list-item');
		document.querySelectorAll('div.mdc-menu.open').forEach(function (menu) {
			if (!button || menu != button.nextElementSibling) {
				menu.classList.remove('open');
			}
		});
		if (button) {
			button.nextElementSibling.classList.toggle('open');
		} else if (item && actions[item.dataset.menuType]) {
			actions[item.dataset.menuType](item.dataset);
		}
	});
	portalReload();
}

/* Goes to a page of the portal. */
function portalOpen(url) {
	window.location.href = url;
}

/* Asks the question (if any), calls url, shows the result or error it returns and reloads the list. */
function portalCall(url, question) {
	if (question && !confirm(question)) {
		return;
	}
	fetch(url).then(function (response) { return response.json(); }).then(function (data) {
		alert(data.result != null ? data.result : data.error);
		portalReload();
	}).catch(function (error) { alert(error); });
}

/* Replaces the options of a select with one per item, after a blank first option. */
function portalOptions(select, items, value, text, selected) {
	select.innerHTML = '<option value=""></option>';
	(items || []).forEach(function (item) {
		var option = document.createElement('option');
		option.value = value(item);
		option.textContent = text(item);
		option.selected = option.value == selected;
		select.appendChild(option);
	});
}

/* Chains the selects [company, building, wing, flat] over companies shaped like
   GLOBAL_SALES_ENTRY_COMPANIES ([{companyID, companyName, buildings: [{buildingID, buildingName,
   wings, flats: [{flatID, flatNo, wing, totalAmount, ...}]}]}]); the flat select may be left out.
   A blank wing offers all the building's flats. flatID, if given, is chosen first along with its
   company, building and wing (as on edit). onFlat, if given, gets the chosen flat, or null, on
   every change. The names come raw from the server and are set as text. */
function portalFlatSelects(selects, companies, flatID, onFlat) {
	var company = selects[0], building = selects[1], wing = selects[2], flat = selects[3];
	var chosen = {};
	var find = function (items, key, value) {
		return (items || []).filter(function (item) { return value && item[key] == value; })[0] || null;
	};
	var buildingFlats = function () {
		var b = find((find(companies, 'companyID', company.value) || {}).buildings, 'buildingID', building.value);
		return b ? b.flats || [] : [];
	};
	var flatChanged = function () {
		if (onFlat) {
			onFlat(flat ? find(buildingFlats(), 'flatID', flat.value) : null);
		}
	};
	var wingChanged = function () {
		if (flat) {
			var flats = buildingFlats().filter(function (f) { return !wing.value || f.wing == wing.value; });
			portalOptions(flat, flats, function (f) { return f.flatID; }, function (f) { return f.flatNo; }, chosen.flat);
		}
		flatChanged();
	};
	var buildingChanged = function () {
		var b = find((find(companies, 'companyID', company.value) || {}).buildings, 'buildingID', building.value);
		var wings = (b ? b.wings || [] : []).filter(function (w) { return w; });
		portalOptions(wing, wings, function (w) { return w; }, function (w) { return w; }, chosen.wing);
		wingChanged();
	};
	var companyChanged = function () {
		var c = find(companies, 'companyID', company.value);
		portalOptions(building, c ? c.buildings : [], function (b) { return b.buildingID; }, function (b) { return b.buildingName; }, chosen.building);
		buildingChanged();
	};
	(companies || []).forEach(function (c) {
		(c.buildings || []).forEach(function (b) {
			(b.flats || []).forEach(function (f) {
				if (flatID && f.flatID == flatID) {
					chosen = { company: c.companyID, building: b.buildingID, wing: f.wing, flat: f.flatID };
				}
			});
		});
	});
	portalOptions(company, companies, function (c) { return c.companyID; }, function (c) { return c.companyName; }, chosen.company);
	companyChanged();
	chosen = {};
	company.addEventListener('change', companyChanged);
	building.addEventListener('change', buildingChanged);
	wing.addEventListener('change', wingChanged);
	if (flat) {
		flat.addEventListener('change', flatChanged);
	}
}

/* Cascading company → building selects fed by GLOBAL_BUILDINGS_LIST (from /buildings-list-for-companies.js):
   fills the company select, and the building select with the chosen company's buildings each time the
   company changes. companyID and buildingID are selected first (on edit; blank otherwise). The building
   select gets a change event whenever it is refilled, so a further select (e.g. wings) can follow it. */
function portalCompanyBuildingSelects(company, building, companyID, buildingID) {
	var companies = GLOBAL_BUILDINGS_LIST.companies;
	var name = function (item) { return item.name; };
	var id = function (item) { return item.id; };
	var fill = function (selected) {
		var chosen = companies.filter(function (item) { return item.id == company.value; })[0];
		portalOptions(building, chosen ? chosen.buildings : [], id, name, selected);
		building.dispatchEvent(new Event('change'));
	};
	portalOptions(company, companies, id, name, companyID);
	company.addEventListener('change', function () { fill(''); });
	fill(buildingID);
}

/* Makes a chain of selects follow each other, e.g. company → building → wing → flat. levels holds
   one {select, items, value, text, selected} per select, first to last: items(chosen) gives the
   select's items from the items chosen in the selects before it (chosen[0] from the first; the
   first select gets []), and is not called while one of those is blank; value and text map an
   item to its option; selected is the value chosen at first (e.g. the stored one on edit). */
function portalCascade(levels) {
	function fill(from, first) {
		for (var i = from; i < levels.length; i++) {
			var level = levels[i];
			var chosen = [];
			for (var j = 0; j < i; j++) {
				var above = levels[j];
				var item = above.current.find(function (x) { return above.value(x) == above.select.value; });
				if (item == null) {
					chosen = null;
					break;
				}
				chosen.push(item);
			}
			level.current = chosen == null ? [] : level.items(chosen) || [];
			portalOptions(level.select, level.current, level.value, level.text, first ? level.selected : null);
		}
	}
	levels.forEach(function (level, i) {
		level.select.addEventListener('change', function () { fill(i + 1, false); });
	});
	fill(0, true);
}
