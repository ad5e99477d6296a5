// Every filesystem share in every pool whose properties equal the filters given
try {
	var filters = ${0}, result = [];
	run('cd / shares');
	var pools = choices('pool');
	for (var i = 0; i < pools.length; i++) {
		run('cd / shares');
		set('pool', pools[i]);
		var projects = list();
		for (var j = 0; j < projects.length; j++) {
			run('select ' + projects[j]);
			var shares = list();
			for (var k = 0; k < shares.length; k++) {
				run('select ' + shares[k]);
				var match = true;
				for (var p in filters)
					if (get(p) != filters[p])
						match = false;
				if (match)
					result.push({pool: pools[i], project: projects[j], share: shares[k], mountpoint: get('mountpoint'), origin: get('origin')});
				run('cd ..');
			}
			run('cd ..');
		}
	}
	print(JSON.stringify({result: result}));
} catch (e) {
	print(JSON.stringify({error: {message: e.message}}));
}
