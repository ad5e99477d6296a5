// Whether any snapshot of the shares has clones
try {
	var shares = ${0}, result = false;
	for (var i = 0; i < shares.length; i++) {
		run('cd / shares');
		set('pool', shares[i].pool);
		run('select ' + shares[i].project + ' select ' + shares[i].share + ' snapshots');
		var snapshots = list();
		for (var j = 0; j < snapshots.length; j++) {
			run('select ' + snapshots[j]);
			if (get('numclones') > 0)
				result = true;
			run('cd ..');
		}
	}
	print(JSON.stringify({result: result}));
} catch (e) {
	print(JSON.stringify({error: {message: e.message}}));
}
