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

/* Makes a chain of selects follow each other, e.g. company → building → wing → flat. levels holds
   one {select, items, value, text, selected, optional} per select, first to last: items(chosen) gives
   the select's items from the items chosen in the selects before it (chosen[0] from the first; the
   first select gets []), and is not called while one of those is blank, unless that one is optional
   (its item is then null). value and text map an item to its option, each a function or the name of
   the item's field (value left out: the item itself; text left out: as value). selected is the value
   chosen at first (e.g. the stored one on edit); if the last select has one, the selects above it
   that have none choose the items leading to it (e.g. the company, building and wing of a stored
   flat). changed, if given, gets the item chosen in the last select, or null, at first and after
   every change. */
function portalCascade(levels, changed) {
	var last = levels[levels.length - 1];
	function item(level) {
		return level.current.find(function (x) { return level.value(x) == level.select.value; }) || null;
	}
	function fill(from, first) {
		for (var i = from; i < levels.length; i++) {
			var level = levels[i];
			var chosen = [];
			for (var j = 0; j < i && chosen; j++) {
				var above = item(levels[j]);
				chosen = above || (levels[j].optional && !levels[j].select.value) ? chosen.concat([above]) : null;
			}
			level.current = chosen == null ? [] : level.items(chosen) || [];
			portalOptions(level.select, level.current, level.value, level.text, first ? level.selected : null);
		}
		if (changed) {
			changed(item(last));
		}
	}
	/* The items, one per select, that lead from those chosen to the last select's selected value. */
	function path(chosen) {
		var level = levels[chosen.length];
		if (!level) {
			return last.value(chosen[chosen.length - 1]) == last.selected ? chosen : null;
		}
		return (level.items(chosen) || []).concat(level.optional ? [null] : []).reduce(function (found, x) {
			return found || path(chosen.concat([x]));
		}, null);
	}
	function field(key) {
		return typeof key == 'function' ? key : function (x) { return key ? x[key] : x; };
	}
	levels.forEach(function (level) {
		level.text = field(level.text || level.value);
		level.value = field(level.value);
	});
	var stored = last.selected ? path([]) : null;
	levels.forEach(function (level, i) {
		if (stored && level.selected == null && stored[i] != null) {
			level.selected = level.value(stored[i]);
		}
		level.select.addEventListener('change', function () { fill(i + 1, false); });
	});
	fill(0, true);
}
